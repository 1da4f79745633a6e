package com.tellalix.chipdnamobile;

/**
 * Houses local properties of the Chip DNA Mobile library.  Please feel free to extend this if required.
 *
 */
enum ChipDnaMobileLocalProperties {
    /**
     * All state lives on this single constant, so a value set here is seen by every caller in the
     * process. None of the fields is synchronized or volatile.
     */
    INSTANCE;
    
    /**
     * Which kind of tipping is enabled.
     */
    private ChipDnaMobileTippingEnum tippingEnabled = ChipDnaMobileTippingEnum.None;
    
    /**
     * Used to keep locally whether a check of the connected PinPad is required.
     */
    private boolean pinPadCheckRequired = true; 
    
    /**
     * Whether the connected device is a contactless device or not
     */
    boolean contactlessDevice = false;
    
    /**
     * String value of the connected pin pad firmware revision
     */
    String connectedPinPadRevision; 
 
    /**
     * String value of the connected pin pad hardware kernels hash
     */
    String connectedPinPadKernelsHash;

    /**
     * String representing the OS version of the connected PinPad device
     */
    String connectedPinPadOsVersion;
    
    /**
     * True if tipping is enabled on the device (OnDevice or Both)
     */
    public boolean getOnDeviceTippingEnabled() {
        
        // Both counts as on-device tipping. None, EndOfDay or a null setting gives false.
        return (tippingEnabled == ChipDnaMobileTippingEnum.OnDevice || tippingEnabled == ChipDnaMobileTippingEnum.Both);
    }
    
    /**
     * True if end of day tipping is enabled (EndOfDay or Both)
     */
    public boolean getEndOfDayTippingEnabled() {
        
        // Both also counts here, so both getters can be true at once.
        return (tippingEnabled == ChipDnaMobileTippingEnum.EndOfDay)  || (tippingEnabled == ChipDnaMobileTippingEnum.Both);
    }
    
    /**
     * Returns the firmware revision of the connected PinPad
     * @return Firmware revision of the connected PinPad
     */
    public String getConnectedPinPadRevision() {
        
        // Null until setConnectedPinPadRevision is called.
        return connectedPinPadRevision; 
    }
        
    /**
     * Set the current revision of the PinPad being used
     * @param firmwareRevision firmware revision of the connected PinPad
     */
    public void setConnectedPinPadRevision(String firmwareRevision) {
        
        connectedPinPadRevision = firmwareRevision; 
    }   
    
    /**
     * Set the tipping enabled on Merchant config. 
     * @param tippingEnabled tipping enabled on merchant. 
     * @see <ul><li>{@link #getTippingSupported()}</li></ul>
     */
    public void setTippingEnabled(ChipDnaMobileTippingEnum tippingEnabled) {
        // Null is accepted. Both tipping getters then return false, and getTippingSupported
        // returns null.
        this.tippingEnabled = tippingEnabled;
    }
    

    
    /**
     * Query if Tipping is enable or not. Possible values are ChipDnaMobileTippingEnum.OnDevice, 
     * ChipDnaMobileTippingEnum.EndOfDay, ChipDnaMobileTippingEnum.None or ChipDnaMobileTippingEnum.Both
     * @return tipping supported status. 
     * @see <ul><li>{@link #setTippingEnabled(ChipDnaMobileTippingEnum)}</li></ul>
     */
    public ChipDnaMobileTippingEnum getTippingSupported() {
        return tippingEnabled;
    }

    /**
     * Get PinPad Check Requires Locally
     * @return pin pad check requires status.
     */
    boolean getPinPadCheckRequired() {
        // Starts as true, so a check is required until setPinPadCheckRequired(false) is called.
        return pinPadCheckRequired;
    }

    /**
     * Set whether a PinPad check is required locally
     * @param pinPadCheckRequired pinpad check requires status .
     */
    void setPinPadCheckRequired(boolean pinPadCheckRequired) {
        this.pinPadCheckRequired = pinPadCheckRequired;
    }

    /**
     * Query if the connected device is a contactless device or not
     * @return true if the connected device is a contactless device
     */
    boolean isContactlessDevice() {
        // False until setContactlessDevice(true) is called.
        return contactlessDevice;
    }

    /**
     * Set if the connected device is a contactless lite device or not
     * @param contactlessDevice Contactless device(lite) or not 
     */
    void setContactlessDevice(boolean contactlessDevice) {
        this.contactlessDevice = contactlessDevice;
    }

    /**
     * Returns a string representing the OS version of the connected PinPad device
     * @return String representation of the OS version of the connected PinPad device
     **/
    public String getConnectedPinPadOsVersion() {
        return connectedPinPadOsVersion;
    }

    public void setConnectedPinPadOsVersion(String connectedPinPadOsVersion) {
        this.connectedPinPadOsVersion = connectedPinPadOsVersion;
    }

    public String getConnectedPinPadKernelsHash() {
        return connectedPinPadKernelsHash;
    }

    public void setConnectedPinPadKernelsHash(String connectedPinPadKernelsHash) {
        this.connectedPinPadKernelsHash = connectedPinPadKernelsHash;
    }
}
