package ba.optimus.clients;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture for the Google map (play-services-maps 18.0.2): the test device has no Google Play
 * services, whose map engine draws the map, so SupportMapFragment.getMapAsync hands the app a
 * GoogleMap over this in-memory map instead. It keeps the markers the app adds and lets a test drag
 * one, as a finger on the map would. Use with @Config(shadows = FakeGoogleMap.class,
 * instrumentedPackages = "com.google.android.gms.maps") and call install() first.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class FakeGoogleMap {

    /** A marker on the map: what the app asked for and where it is now. */
    public static final class Pin {
        public final MarkerOptions options;
        public LatLng position;
        final zzx delegate;

        Pin(MarkerOptions options) {
            this.options = options;
            this.position = options.getPosition();
            this.delegate = proxy(zzx.class, (name, args) -> {
                if (name.equals("zzi")) return position;          // Marker.getPosition()
                if (name.equals("zzu")) position = (LatLng) args[0]; // Marker.setPosition()
                return null;
            });
        }
    }

    public static final List<Pin> pins = new ArrayList<>();
    private static zzav dragListener;

    /** Sets up the map engine's factories (camera moves, marker icons) the app uses. */
    public static void install() {
        pins.clear();
        dragListener = null;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(name)));
        BitmapFactories.install();
    }

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        IGoogleMapDelegate map = proxy(IGoogleMapDelegate.class, (name, args) -> {
            switch (name) {
                case "addMarker":
                    Pin pin = new Pin((MarkerOptions) args[0]);
                    pins.add(pin);
                    return pin.delegate;
                case "clear":
                    pins.clear();
                    return null;
                case "setOnMarkerDragListener":
                    dragListener = (zzav) args[0];
                    return null;
                default:
                    return null;
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(map)));
    }

    /** The marker with that title. */
    public static Pin pin(String title) {
        for (Pin p : pins) if (title.equals(p.options.getTitle())) return p;
        throw new AssertionError("no marker " + title);
    }

    /** Drags the marker with that title to a new place (start, move, end). */
    public static void drag(String title, LatLng to) throws Exception {
        Pin pin = pin(title);
        dragListener.zzd(pin.delegate);
        pin.position = to;
        dragListener.zzb(pin.delegate);
        dragListener.zzc(pin.delegate);
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    /** An implementation of a map-engine interface; methods it does not answer do nothing. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(FakeGoogleMap.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName();
                }
            }
            Object value = answer.answer(method.getName(), args);
            if (value != null || !method.getReturnType().isPrimitive()) return value;
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == void.class) return null;
            if (method.getReturnType() == float.class) return 0f;
            if (method.getReturnType() == long.class) return 0L;
            if (method.getReturnType() == double.class) return 0d;
            return 0;
        });
    }

    /** Marker icons: the factory answers with a wrapped description of the icon. */
    static final class BitmapFactories {
        static void install() {
            com.google.android.gms.maps.model.BitmapDescriptorFactory.zza(proxy(zzi.class, (name, args) -> ObjectWrapper.wrap(name)));
        }
    }
}
