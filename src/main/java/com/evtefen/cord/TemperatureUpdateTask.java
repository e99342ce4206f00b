/*
 * Runnable carrying a temperature reading, its YoloDetector level and a paused flag, which it
 * passes unchanged to one of two MainActivity temperature handlers.
 */
package com.evtefen.cord;

public final class TemperatureUpdateTask implements Runnable {
    public final MainActivity activity;
    public final boolean isPaused;
    public final YoloDetector.TemperatureLevel level;
    public final int selector;
    public final float temperature;

    public TemperatureUpdateTask(MainActivity activity, float temperature, YoloDetector.TemperatureLevel level, boolean isPaused, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.temperature = temperature;
        this.level = level;
        this.isPaused = isPaused;
    }

    @Override
    public final void run() {
        // Selector 0 posts to the temperature UI; every other value posts the status, with the
        // same temperature, level and paused flag.
        switch (this.selector) {
            case 0:
                MainActivity.postTemperatureUi(this.activity, this.temperature, this.level, this.isPaused);
                return;
            default:
                MainActivity.postTemperatureStatus(this.activity, this.temperature, this.level, this.isPaused);
                return;
        }
    }
}
