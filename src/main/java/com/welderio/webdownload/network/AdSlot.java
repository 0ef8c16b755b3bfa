/*
 * Holds one rotation entry, and AdBaseActivity reads its displayTime and clearTime as seconds.
 */
package com.welderio.webdownload.network;

public class AdSlot {
    public int network = 0;
    public int period = 0;
    public int clearTime = 0;
    public int displayTime = 0;
    
    public AdSlot(int network, int period, int clearTime, int displayTime) {
        this.network = network;
        this.period = period;
        this.clearTime = clearTime;
        this.displayTime = displayTime;
    }
    
    @Override
    public String toString() {
    	return "ADIndex:" + network + ",ADPeriod:" + period + ",ADClearTime:" + clearTime + ",ADTime:" + displayTime;
    }
    
    /**
     * The empty constructor leaves every field 0 for AdConfig.load to fill.
     */
    public AdSlot() {}
}
