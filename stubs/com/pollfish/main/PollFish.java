// Stand-in for the Pollfish survey SDK, which no registry here serves. It shows no survey: it only
// keeps whether the survey indicator shows, and for which activity and params it was started.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

public final class PollFish {
    public static Activity activity;
    public static ParamsBuilder params;
    public static boolean shown;

    public static class ParamsBuilder {
        public final String apiKey;
        public boolean releaseMode;
        public Position position;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        public ParamsBuilder indicatorPosition(Position position) {
            this.position = position;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }

    /**
     * Marks the indicator shown at once with no survey fetched, unlike the Pollfish SDK, which
     * shows it only after a survey arrives.
     */
    public static void initWith(Activity activity, ParamsBuilder params) {
        PollFish.activity = activity;
        PollFish.params = params;
        shown = true;
    }

    public static void show() {
        shown = true;
    }

    public static void hide() {
        shown = false;
    }
}
