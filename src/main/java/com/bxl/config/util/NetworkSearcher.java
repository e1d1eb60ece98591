/*
 * Discovers printers by UDP broadcast on a wired and a wireless port pair chosen by a bit mask.
 * For each selected pair one socket is bound to the local port and shared by a sender task, which
 * broadcasts a fixed request every half second, and a receiver task, which collects reply packets
 * into a synchronized list. All tasks run together under invokeAll's time limit; when it ends,
 * unfinished tasks are cancelled and interrupted, and each task closes the shared socket when it
 * stops. search returns reply addresses and stores them and the ports in BXLNetwork, while
 * searchNetworkPrinter returns them as a JSON string.
 */
package com.bxl.config.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkSearcher {

    /**
     * Reads packets until interrupted; a socket timeout or a close by the sender ends receive with
     * an exception, which the caller ignores.
     */
    private class ReceiverCallable implements Callable<Void> {

        final DatagramSocket socket;
        final byte[] searchResponse;
        final int timeout;
        final List<SearchResponse> searchResponseList;

        public ReceiverCallable(final DatagramSocket socket, final byte[] searchResponse, final int timeout, final List<SearchResponse> searchResponseList) {
            this.socket = socket;
            this.searchResponse = searchResponse;
            this.timeout = timeout;
            this.searchResponseList = searchResponseList;
        }

        @Override
        public Void call() throws Exception {

            int MAX_BUFFER_SIZE = 1024;

            // Makes receive throw if no packet arrives within timeout milliseconds.
            socket.setSoTimeout(timeout);

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] buffer = new byte[MAX_BUFFER_SIZE];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Each reply's buffer is paired with the expected response bytes for this port
                    // pair.
                    SearchResponse response = new SearchResponse(searchResponse, buffer);
                    searchResponseList.add(response);
                }
            } finally {
                // Closing here also ends the sender on the same socket, since its next send fails.
                socket.close();
            }
            return null;
        }
    }

    private class SenderCallable implements Callable<Void> {

        final DatagramSocket socket;
        final byte[] data;
        final int remotePort;

        public SenderCallable(final DatagramSocket socket, final byte[] data, final int remotePort) {
            this.socket = socket;
            this.data = data;
            this.remotePort = remotePort;
        }

        @Override
        public Void call() throws Exception {
            InetAddress remoteHost;
            // Broadcast must be enabled on the socket before sending to the limited broadcast
            // address.
            socket.setBroadcast(true);

            remoteHost = InetAddress.getByName("255.255.255.255");
            DatagramPacket packet = new DatagramPacket(this.data, this.data.length, remoteHost, remotePort);

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Repeats the request every SLEEP_TIME ms, so a 3000 ms search sends about six
                    // requests per port pair.
                    socket.send(packet);
                    Thread.sleep(SLEEP_TIME);
                }
            } finally {
                socket.close();
            }
            return null;
        }
    }

    private static final String TAG = "NetworkSearcher";

    /**
     * Bits of the mWire mask; 0x03 selects both.
     */
    public static final byte SEARCH_ETHERNET = (byte) 0x02;
    public static final byte SEARCH_WIFI = (byte) 0x01;

    private static final int SLEEP_TIME = 500;

    private static final int WIRED_LOCAL_PORT = 48780;
    /**
     * Wired requests go from local port 48780 to remote 48781; wireless ones from 9000 to 3337.
     */
    private static final int WIRED_REMOTE_PORT = (WIRED_LOCAL_PORT + 1);
    private static final String WIRED_SEARCH_REQUEST = new String("FIND");
    private static final String WIRED_SEARCH_RESPONSE = new String("IMIN");

    private static final int WIRELESS_LOCAL_PORT = 9000;
    private static final int WIRELESS_REMOTE_PORT = 3337;
    private static final String WIRELESS_SEARCH_REQUEST = new String("__[I_F]__[PRT_REG]");
    private static final String WIRELESS_SEARCH_RESPONSE = new String("__[I_F]__[REG_RSP]");

    public Set<CharSequence> search(int timeout, byte mWire) throws SocketException, InterruptedException {

        List<Callable<Void>> callableList = new LinkedList<>();
        // Synchronized because both receiver tasks can add replies at the same time.
        List<SearchResponse> searchResponseList = Collections.synchronizedList(new LinkedList<SearchResponse>());

        if ((mWire & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
            // Binding throws SocketException if the port is already in use, for example by a
            // search still running.
            DatagramSocket socket = new DatagramSocket(WIRED_LOCAL_PORT);
            callableList.add(new SenderCallable(socket, WIRED_SEARCH_REQUEST.getBytes(), WIRED_REMOTE_PORT));
            callableList.add(new ReceiverCallable(socket, WIRED_SEARCH_RESPONSE.getBytes(), timeout, searchResponseList));
        }

        if ((mWire & SEARCH_WIFI) == SEARCH_WIFI) {
            DatagramSocket socket;
            try {
                socket = new DatagramSocket(WIRELESS_LOCAL_PORT);
            } catch (SocketException e) {
                // Closes the wired socket opened above before rethrowing so its port is released.
                closeSockets(callableList);
                throw e;
            }
            callableList.add(new SenderCallable(socket, WIRELESS_SEARCH_REQUEST.getBytes(), WIRELESS_REMOTE_PORT));
            callableList.add(new ReceiverCallable(socket, WIRELESS_SEARCH_RESPONSE.getBytes(), timeout, searchResponseList));
        }

        ExecutorService executorService = Executors.newCachedThreadPool();
        boolean finished = false;
        List<Future<Void>> futureList;

        try {
            // With mWire 0 the list is empty, so the search returns an empty set at once and
            // empties BXLNetwork's caches.
            futureList =  executorService.invokeAll(callableList, timeout, TimeUnit.MILLISECONDS);

            Set<CharSequence> addressSet = new HashSet<CharSequence>();
            Set<CharSequence> portSet = new HashSet<CharSequence>();

            for (Future<Void> future : futureList) {
                try {
                    // Collects outcomes only to wait for every task; failures, timeouts and
                    // cancellations are ignored so that replies already received are kept.
                    future.get();
                } catch (ExecutionException | CancellationException e) {
                    // no problem, timed out or exception thrown. ignoring...
                }
            }

            // Duplicate replies from one printer collapse into a single address and port entry
            // since both are sets; the two sets are not paired with each other.
            for (SearchResponse response : searchResponseList) {
                addressSet.add(response.getIpAddress());
                portSet.add(String.format("%d", response.getPort()));
            }

            // Overwrites BXLNetwork's caches, even with empty sets when nothing replied.
            BXLNetwork.setSearchedAddress(addressSet);
            BXLNetwork.setSearchedPort(portSet);

            return Collections.unmodifiableSet(addressSet);
        } finally {
            executorService.shutdown();
            while (!finished) {
                try {
                    // Waits in rounds of timeout milliseconds until every task thread has ended,
                    // stopping at the first interrupt.
                    finished = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // stop waiting when interrupted
                    break;
                }
            }
        }
    }

    //  used by BXLNetwork.getNetworkPrinters()
    public String searchNetworkPrinter(int timeout, byte mWire) throws SocketException, InterruptedException {

        List<Callable<Void>> callableList = new LinkedList<>();
        List<SearchResponse> searchResponseList = Collections.synchronizedList(new LinkedList<SearchResponse>());

        if ((mWire & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
            DatagramSocket socket = new DatagramSocket(WIRED_LOCAL_PORT);
            callableList.add(new SenderCallable(socket, WIRED_SEARCH_REQUEST.getBytes(), WIRED_REMOTE_PORT));
            callableList.add(new ReceiverCallable(socket, WIRED_SEARCH_RESPONSE.getBytes(), timeout, searchResponseList));
        }

        if ((mWire & SEARCH_WIFI) == SEARCH_WIFI) {
            DatagramSocket socket;
            try {
                socket = new DatagramSocket(WIRELESS_LOCAL_PORT);
            } catch (SocketException e) {
                closeSockets(callableList);
                throw e;
            }
            callableList.add(new SenderCallable(socket, WIRELESS_SEARCH_REQUEST.getBytes(), WIRELESS_REMOTE_PORT));
            callableList.add(new ReceiverCallable(socket, WIRELESS_SEARCH_RESPONSE.getBytes(), timeout, searchResponseList));
        }

        ExecutorService executorService = Executors.newCachedThreadPool();
        boolean finished = false;
        String jsonmsg;
        List<Future<Void>> futureList;

        try {
            // Same task setup as search, but this variant leaves BXLNetwork's caches unchanged.
            futureList =  executorService.invokeAll(callableList, timeout, TimeUnit.MILLISECONDS);

            JSONArray printers = new JSONArray();
            for (Future<Void> future : futureList) {
                try {
                    future.get();
                } catch (ExecutionException | CancellationException e) {
                    // no problem, timed out or exception thrown. ignoring...
                }
            }

            for (SearchResponse response : searchResponseList) {
                // Each reply becomes an object with "address" and "portNumber" (the port as a
                // decimal string); duplicate replies are kept, unlike in search.
                JSONObject mjsonObject = new JSONObject();
                try {
                    mjsonObject.put("address", response.getIpAddress());
                    mjsonObject.put("portNumber", Short.toString(response.getPort()));
                    printers.put(mjsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An empty array "[]" results when nothing replied.
            jsonmsg = printers.toString();

        } finally {
            executorService.shutdown();
            while (!finished) {
                try {
                    finished = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // stop waiting when interrupted
                    break;
                }
            }
        }
        return jsonmsg;
    }

    /**
     * Only sender tasks are visited, but each shares its socket with the receiver added next to
     * it, so every opened socket gets closed.
     */
    private void closeSockets(List<Callable<Void>> callableList) {
        for (Callable<Void> callable : callableList) {
            if (callable instanceof SenderCallable) {
                ((SenderCallable) callable).socket.close();
            }
        }
    }
}
