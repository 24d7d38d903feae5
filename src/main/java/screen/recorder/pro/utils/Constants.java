/*
 * Holds the resolution labels from highest to lowest and maps each label's pixel number to its
 * paired dimension, such as 720 to 1280.
 */
package screen.recorder.pro.utils;

import java.util.HashMap;
import java.util.Map;

public interface Constants {
    String[] resolutions = {"1080p", "720p", "540p", "480p", "360p", "240p"};

    Map<Integer, Integer> widthHeightMap = new HashMap<Integer, Integer>(){{
        put(1080, 1920);
        put(720, 1280);
        put(540, 960);
        put(480, 720);
        put(360, 640);
        put(240, 320);
    }};
}
