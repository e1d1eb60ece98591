package ba.optimus.helpers;

import android.content.Context;

import com.google.auto.service.AutoService;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

@AutoService(ReportSenderFactory.class)
public class OptimusSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        // you could also put some logic here to instantiates different senders in according to the config
        return new OptimusCrashSender();
    }

    /**
     * Always enabled. No configuration is checked.
     */
    @Override
    public boolean enabled(CoreConfiguration config) {
        // if your sender need some configuration to properly work, you could perform a check here,
        // but for our trivial sender there's no need to be disabled
        return true;
    }
}
