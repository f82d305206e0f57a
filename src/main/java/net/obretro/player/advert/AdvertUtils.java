/*
 * Turns a flat advert list into numbered blocks and computes progress-bar markers for them. Each
 * advert joins the first group whose first advert is compatible with it, or starts a new group.
 * Each group becomes a block whose id is its index in that order. Labels are the sorted start
 * percentages of mid-roll blocks.
 */
package net.obretro.player.advert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obretro.api.player.Advert;

public class AdvertUtils {

    /**
     * Returns null, not an empty array, when no block is a mid-roll, so callers must check for
     * null.
     */
    public static double[] createAdvertLabels(List<AdvertBlock> blocks) {
        List<Double> positions = new ArrayList<>();

        for (AdvertBlock block : blocks) {

            if (block.getPreparedType() == Advert.Type.MID_ROLL) {
                positions.add(block.getAccurateStartTimeInPercents());
            }
        }

        double[] markerPoints = null;

        if (!positions.isEmpty()) {
            markerPoints = new double[positions.size()];
            for (int i = 0; i < positions.size(); i++) {
                markerPoints[i] = positions.get(i);
            }

            Arrays.sort(markerPoints);
        }

        return markerPoints;
    }

    public static List<AdvertBlock> mergeAdvertsIntoBlocks(List<Advert> adverts) {
        List<List<Advert>> groups = group(adverts);
        List<AdvertBlock> blocks = new ArrayList<>();

        int counter = 0;

        for (List<Advert> group : groups) {
            AdvertBlock block = new AdvertBlock(counter++, group);
            blocks.add(block);
        }

        return blocks;
    }

    /**
     * Compatibility is checked only against each group's first advert, and adverts keep input
     * order within a group. Example: for A, B, C where B is incompatible with A and C is
     * compatible with A, the groups are [A, C] then [B].
     */
    private static List<List<Advert>> group(List<Advert> adverts) {
        List<List<Advert>> groups = new ArrayList<>();

        for (Advert advert : adverts) {
            List<Advert> appropriateGroup = null;

            for (List<Advert> group : groups) {
                Advert first = group.get(0);
                if (AdvertBlock.isCompatible(first, advert)) {
                    appropriateGroup = group;
                    break;
                }
            }

            if (appropriateGroup == null) {
                appropriateGroup = new ArrayList<>();
                groups.add(appropriateGroup);
            }

            appropriateGroup.add(advert);
        }

        return groups;
    }
}
