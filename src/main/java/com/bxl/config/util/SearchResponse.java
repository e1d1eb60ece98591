package com.bxl.config.util;

import java.nio.ByteBuffer;
import java.util.Formatter;

/**
 * Parses a search reply laid out as a header, then MAC (6 bytes), IP (4), subnet mask (4), gateway
 * (4), port (2), baudrate (1), version (2), DHCP (1), inactivity time (2) and HTTPS (1). After the
 * header come 27 more bytes, so data must hold at least response.length + 27 bytes or the
 * constructor throws.
 */
public final class SearchResponse {

  private final ByteBuffer response;
  private final ByteBuffer macAddress = ByteBuffer.allocate(6);
  private final ByteBuffer ipAddress = ByteBuffer.allocate(4);
  private final ByteBuffer subnetMask = ByteBuffer.allocate(4);
  private final ByteBuffer gateway = ByteBuffer.allocate(4);
  private final ByteBuffer port = ByteBuffer.allocate(2);
  private final byte baudrate;
  private final ByteBuffer version = ByteBuffer.allocate(2);
  private final byte dhcp;
  private final ByteBuffer inactivityTime = ByteBuffer.allocate(2);
  private final byte https;

  /**
   * @param response expected response header; only its length is used
   * @param data     received search response data
   */
  public SearchResponse(byte[] response, byte[] data) {
    this.response = ByteBuffer.allocate(response.length);
    // The header bytes are copied from data, not from the response argument.
    this.response.put(data, 0, this.response.capacity());

    // Each field starts where the previous one ends. Reordering or resizing any buffer above
    // shifts every later field.
    int offset = this.response.capacity();
    macAddress.put(data, offset, macAddress.capacity());

    offset += macAddress.capacity();
    ipAddress.put(data, offset, ipAddress.capacity());

    offset += ipAddress.capacity();
    subnetMask.put(data, offset, subnetMask.capacity());

    offset += subnetMask.capacity();
    gateway.put(data, offset, gateway.capacity());

    offset += gateway.capacity();
    port.put(data, offset, port.capacity());

    offset += port.capacity();
    baudrate = data[offset];

    offset += 1;
    version.put(data, offset, version.capacity());

    offset += version.capacity();
    dhcp = data[offset];

    offset += 1;
    inactivityTime.put(data, offset, inactivityTime.capacity());

    offset += inactivityTime.capacity();
    https = data[offset];
  }

  /**
   * @return response
   */
  public String getResponse() {
    // Decoded with the platform default charset.
    return new String(response.array());
  }

  /**
   * @return MAC address
   */
  public String getMacAddress() {
    return getHexString(macAddress.array(), ':');
  }

  /**
   * @return IP address
   */
  public String getIpAddress() {
    return getString(ipAddress.array(), '.');
  }

  /**
   * @return subnet mask
   */
  public String getSubnetMask() {
    return getString(subnetMask.array(), '.');
  }

  /**
   * @return gateway
   */
  public String getGateway() {
    return getString(gateway.array(), '.');
  }

  /**
   * @return port
   */
  public short getPort() {
    // ByteBuffer reads big-endian by default, so bytes 0x1F 0x90 give 8080. Values above 32767
    // come back negative.
    return port.getShort(0);
  }

  /**
   * @return baudrate
   */
  public byte getBaudrate() {
    return baudrate;
  }


  /**
   * @return version
   */
  public short getVersion() {
    return version.getShort(0);
  }

  /**
   * @return DHCP (0: use static IP address, 1: use dynamic IP address obtained by DHCP)
   */
  public byte getDhcp() {
    return dhcp;
  }

  /**
   * @return inactivity time
   */
  public short getInactivityTime() {
    return inactivityTime.getShort(0);
  }

  /**
   * @return HTTPs (0: HTTP, 1: HTTPs)
   */
  public byte getHttps() {
    return https;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Response: [" + getResponse() + "]\n")
        .append("MAC address: [" + getMacAddress() + "]\n")
        .append("IP address: [" + getIpAddress() + "]\n")
        .append("Subnet mask: [" + getSubnetMask() + "]\n")
        .append("Gateway: [" + getGateway() + "]\n")
        .append("Port: [" + getPort() + "]\n")
        .append("Baudrate: [" + (baudrate & 0xFF) + "]\n")
        .append("Version: [" + getVersion() + "]\n")
        .append("DHCP: [" + (dhcp & 0xFF) + "]\n")
        .append("Inactivity time: [" + getInactivityTime() + "]\n")
        .append("HTTPS: [" + (https & 0xFF) + "]\n");

    return buffer.toString();
  }

  /**
   * @param data data to format
   * @param c character to be formatted in a string
   * @return String from data separated by character c
   */
  private String getHexString(byte[] data, char c) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      // Each byte becomes two lowercase hex digits, so 0x0A gives "0a".
      buffer.append(new Formatter(new StringBuffer()).format("%02x", data[i] & 0xFF).toString());
      if (i < data.length - 1) {
        buffer.append(c);
      }
    }

    return buffer.toString();
  }

  /**
   * @param data data to format
   * @param c    character to be formatted in a string
   * @return String from data separated by character c excluding leading zeros
   */
  private String getString(byte[] data, char c) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      // Masking keeps bytes above 127 unsigned, so 0xC8 prints as 200, not -56.
      buffer.append(data[i] & 0xFF);

      if (i < data.length - 1) {
        buffer.append(c);
      }
    }

    return buffer.toString();
  }
}
