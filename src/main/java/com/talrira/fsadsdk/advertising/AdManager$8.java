package com.talrira.fsadsdk.advertising;

// Maps AdManagerState ordinals to switch case indices
class AdManager$8
{

    /**
     * Indexed by ordinal. Values run 1 to 11 in declaration order; any entry left unset stays 0.
     */
    static final int $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState[];
    static 
    {
        // Sized from values() at class load, so every current constant has a slot.
        $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                = (new int[AdManager.AdManagerState.values()
                           .length]);
        // A constant missing at run time throws NoSuchFieldError. Each lookup is caught on its
        // own, so the other entries are still filled and the missing one stays 0.
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.NOT_INITIALIZED.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.SHOW_ADS.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.NO_ADS.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.PAUSED_NO_ADS.ordinal()] = 4;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.PAUSED_WITH_ADS.ordinal()] = 5;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.NETWORK_OFF_NO_ADS.ordinal()] = 6;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.NETWORK_OFF_WITH_ADS.ordinal()] = 7;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.SPECIAL_AD_RUNNING_NO_ADS.ordinal()] = 8;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS.ordinal()] = 9;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.AD_FREE_NO_ADS.ordinal()] = 10;
        } catch (NoSuchFieldError error) {
        }
        try
        {
            // Each constant maps to its own case label. Adding or reordering constants changes the
            // ordinals, not these labels.
            $SwitchMap$com$talrira$fsadsdk$advertising$AdManager$AdManagerState
                    [AdManager.AdManagerState.AD_FREE_CAN_SHOW_PROMOTION.ordinal()] = 11;
        } catch (NoSuchFieldError error) {
        }
    }
}
