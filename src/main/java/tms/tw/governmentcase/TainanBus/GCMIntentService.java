package tms.tw.governmentcase.TainanBus;

import android.app.IntentService;
import android.content.Intent;

/**
 * The old GCM receiving service. Push messages now arrive through Firebase, so this service does
 * nothing with the intents it is handed; it is kept as the Context type that log_Manager accepts.
 */
public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
