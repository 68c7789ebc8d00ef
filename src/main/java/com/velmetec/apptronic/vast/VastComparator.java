package com.velmetec.apptronic.vast;

import java.util.Comparator;

/**
 * Comparator sorts the vast ad response object by DESCENDING order on weight
 *
 */
public class VastComparator implements Comparator<Vast> {

    /** Compare the Vast PrerollURI weight, higher weights first. */
    @Override
    public int compare(Vast object1, Vast object2) {
        // Both objects need a non-null PrerollURI, since it is dereferenced directly. Swapping the
        // arguments below puts higher weights first.
        Integer weight1 = object1.getPrerollURI().getWeight();

        Integer weight2 = object2.getPrerollURI().getWeight();
        //descending order
        return weight2.compareTo(weight1);
    }
}
