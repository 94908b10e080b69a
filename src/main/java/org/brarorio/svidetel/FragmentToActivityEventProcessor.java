package org.brarorio.svidetel;

/**
 * Implemented by the activities that host fragments; a fragment reports its buttons to the host
 * with an action code.
 */
public interface FragmentToActivityEventProcessor {
    void onFragmentInteraction(int action);
}
