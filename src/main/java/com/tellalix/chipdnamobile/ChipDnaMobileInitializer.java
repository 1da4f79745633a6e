package com.tellalix.chipdnamobile;

import android.content.Context;

/**
 * The static entry points that ChipDnaMobile uses to start, stop and reach the manager.
 */
class ChipDnaMobileInitializer {

    static Parameters initialize(Context context, Parameters properties) {
        return ChipDnaMobileManager.initialize(context, properties);
    }

    static Parameters dispose(Parameters properties) {
        return ChipDnaMobileManager.dispose(properties);
    }

    static ChipDnaMobileApi getApi() {
        return ChipDnaMobileManager.getInstance();
    }
}
