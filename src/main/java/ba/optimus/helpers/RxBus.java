package ba.optimus.helpers;

import android.util.SparseArray;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * Due of reactive programing builded with RxJava it's necessary to have eventing mechanism
 * for communication between diferent compoments.(fragment, view etc.)
 *
 */
public class RxBus {

    /**
     * Subjects are created on first use and keyed by integer code. Publishers and subscribers meet
     * only by using the same code, and a subject stays in this map for the life of the process.
     */
    private static SparseArray<PublishSubject<Object>> sSubjectMap = new SparseArray<>();
    /**
     * One CompositeDisposable per owner object passed to subscribe, so that unregister can dispose
     * all of that owner's subscriptions at once. Keys are matched by equals and hashCode.
     */
    private static Map<Object, CompositeDisposable> sSubscriptionsMap = new HashMap<>();


    private RxBus() {
        // hidden constructor
    }

    /**
     * Get the subject or create it if it's not already in memory.
     */
    private static PublishSubject<Object> getSubject(int subjectCode) {
        // SparseArray.get returns null for a code that has not been seen yet.
        PublishSubject<Object> subject = sSubjectMap.get(subjectCode);
        if (subject == null) {
            subject = PublishSubject.create();
            subject.subscribeOn(Schedulers.io());
            sSubjectMap.put(subjectCode, subject);
        }

        return subject;
    }

    /**
     * Get the CompositeSubscription or create it if it's not already in memory.
     */
    private static CompositeDisposable getCompositeSubscription(Object object) {

        CompositeDisposable subscriptions = sSubscriptionsMap.get(object);
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
            sSubscriptionsMap.put(object, subscriptions);
        }

        return subscriptions;
    }

    /**
     * Subscribe to the specified subject and listen for updates on that subject. Pass in an object to associate
     * your registration with, so that you can unsubscribe later.
     */
    public static void subscribe(int subjectCode, Object lifecycle, Consumer<Object> action) {
        // Actions always run on the Android main thread, so they may touch views. A PublishSubject
        // does not replay, so messages published before this call are not seen.
        Disposable subscription =
                getSubject(subjectCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);

        // Repeated subscribe calls with the same owner add to one composite.
        getCompositeSubscription(lifecycle)
                .add(subscription);
    }

    /**
     * Unregisters this object from the bus, removing all subscriptions.
     * This should be called when the object is going to go out of memory.
     */
    public static void unregister(Object lifecycle) {
        //We have to remove the composition from the map, because once you unsubscribe it can't be used anymore
        CompositeDisposable subscriptions = sSubscriptionsMap.remove(lifecycle);
        // Null when the object never subscribed or was already unregistered; the call then does
        // nothing.
        if (subscriptions != null) {
            subscriptions.dispose();
        }
    }

    /**
     * Publish an object to the specified subject for all subscribers of that subject.
     */
    public static void publish(int subjectCode, Object message) {
        // With no subscribers on this code the message is dropped.
        getSubject(subjectCode).onNext(message);
    }


}
