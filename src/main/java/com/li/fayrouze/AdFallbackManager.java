/*
 * Keeps at most one lazily created instance per ad network in static fields and passes activity
 * lifecycle events on to whichever of them exist. onCreateNetworks, onResumeNetworks and
 * onPauseNetworks each walk the networks in the same fixed order and skip nulls.
 * showNextFallbackNetwork advances a static index, scans up to lastFallbackIndex for a network,
 * and marks the chosen one as owned and enabled. It then looks up a slot view for that network's
 * priority through ViewFinder and asks the network to show there. Because all state is static,
 * every instance shares one index, and resetFallbackIndex restarts the scan for all of them.
 */
package com.li.fayrouze;

import android.app.Activity;
import android.view.View;

/**
 * Every field is static, so instances hold no state of their own; any instance handed to a network
 * as owner reads and moves the same shared index.
 */
public final class AdFallbackManager implements FallbackCallback {

    /**
     * Compile-time constant that feeds the lower operand of lastFallbackIndex and gates the
     * network choice inside the scan loop.
     */
    private static final boolean debugMode = false;


    private static final boolean loggingEnabled = false;
    /**
     * Position of the last scan step; showNextFallbackNetwork increments it before scanning, so a
     * value of 0 makes the next scan begin at 1.
     */
    private static int currentFallbackIndex = 0;
    /**
     * Inclusive upper bound of that scan; being final, it is assigned exactly once, in the static
     * block below.
     */
    private static final int lastFallbackIndex;
    private static int fallbackSlot1 = -1;
    private static int fallbackSlot2 = -1;
    private static int fallbackSlot3 = -1;
    private static int fallbackSlot4 = -1;
    private static int fallbackSlot5 = -1;
    private static int fallbackSlot6 = -1;
    private static int fallbackSlot7 = 0;
    private static int fallbackSlot8 = -1;
    private static int fallbackSlot9 = -1;
    private static int fallbackSlot10 = -1;
    private static int fallbackSlot11 = -1;
    private static int fallbackSlot12 = -1;
    private static int fallbackSlot13 = -1;
    private static int fallbackSlot14 = -1;
    private static int fallbackSlot15 = -1;
    private static int fallbackSlot16 = -1;
    private static int fallbackSlot17 = -1;
    private static int fallbackSlot18 = -1;
    private static int fallbackSlot19 = -1;
    private static int fallbackSlot20 = -1;
    private static int fallbackSlot21 = -1;
    private static int fallbackSlot22 = -1;
    private static int fallbackSlot23 = -1;
    private static int fallbackSlot24 = -1;
    private static int fallbackSlot25 = -1;
    private static int fallbackSlot26 = -1;
    private static int fallbackSlot27 = -1;
    private static int fallbackSlot28 = -1;
    private static int fallbackSlot29 = -1;
    private static int fallbackSlot30 = -1;
    private static boolean fallbackActive = false;

    static {
        // With debugMode false this is Math.max(0, 9) = 9, and with it true Math.max(1, 9) = 9, so
        // the bound is 9 either way.
        lastFallbackIndex = Math.max(debugMode ?
                1 : 0, 9);
    }

    /**
     * One reference per network type, each null until created. Adding a network means adding a
     * field here and a matching null-checked call in each of onCreateNetworks, onResumeNetworks
     * and onPauseNetworks, which all visit the fields in this same order.
     */
    private static AdMobNetwork admobNetwork = null;
    private static MoPubNetwork mopubNetwork = null;
    private static JumptapNetwork jumptapNetwork = null;
    private static InMobiNetwork inmobiNetwork = null;
    private static NoAdFallbackNetwork noAdNetwork = null;
    private static MillennialNetwork millennialNetwork = null;
    private static LeadBoltNetwork leadBoltNetwork = null;
    private static AdSenseNetwork adSenseNetwork = null;
    private static DisabledFallbackNetwork disabledNetwork = null;
    private static StartAppNetwork startAppNetwork = null;
    private static InactiveFallbackNetwork inactiveNetwork = null;
    private static VservNetwork vservNetwork = null;
    private static EmptyFallbackNetwork emptyNetwork = null;
    private static BlankFallbackNetwork blankNetwork = null;
    private static MobFoxNetwork mobFoxNetwork = null;

    /**
     * Passes the host activity to the onCreate of each network created so far; the lazy creation
     * in showNextFallbackNetwork does not call onCreate, so a network created later misses this
     * call.
     */
    static void onCreateNetworks(final Activity activity) {
        if (admobNetwork != null) {
            admobNetwork.onCreate(activity);
        }
        if (mopubNetwork != null) {
            mopubNetwork.onCreate(activity);
        }
        if (jumptapNetwork != null) {
            jumptapNetwork.onCreate(activity);
        }
        if (inmobiNetwork != null) {
            inmobiNetwork.onCreate(activity);
        }
        if (noAdNetwork != null) {
            noAdNetwork.onCreate(activity);
        }
        if (millennialNetwork != null) {
            millennialNetwork.onCreate(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onCreate(activity);
        }
        if (adSenseNetwork != null) {
            adSenseNetwork.onCreate(activity);
        }
        if (disabledNetwork != null) {
            disabledNetwork.onCreate(activity);
        }
        if (startAppNetwork != null) {
            startAppNetwork.onCreate(activity);
        }
        if (inactiveNetwork != null) {
            inactiveNetwork.onCreate(activity);
        }
        if (vservNetwork != null) {
            vservNetwork.onCreate(activity);
        }
        if (emptyNetwork != null) {
            emptyNetwork.onCreate(activity);
        }
        if (blankNetwork != null) {
            blankNetwork.onCreate(activity);
        }
        if (mobFoxNetwork != null) {
            mobFoxNetwork.onCreate(activity);
        }

    }

    static void nullCheckNetworks() {
        if (admobNetwork != null) {
            final AdMobNetwork network = admobNetwork;
        }
        if (mopubNetwork != null) {
            final MoPubNetwork network = mopubNetwork;
        }
        if (jumptapNetwork != null) {
            final JumptapNetwork network = jumptapNetwork;
        }
        if (inmobiNetwork != null) {
            final InMobiNetwork network = inmobiNetwork;
        }
        if (noAdNetwork != null) {
            final NoAdFallbackNetwork network = noAdNetwork;
        }
        if (millennialNetwork != null) {
            final MillennialNetwork network = millennialNetwork;
        }
        if (leadBoltNetwork != null) {
            final LeadBoltNetwork network = leadBoltNetwork;
        }
        if (adSenseNetwork != null) {
            final AdSenseNetwork network = adSenseNetwork;
        }
        if (disabledNetwork != null) {
            final DisabledFallbackNetwork network = disabledNetwork;
        }
        if (startAppNetwork != null) {
            final StartAppNetwork network = startAppNetwork;
        }
        if (inactiveNetwork != null) {
            final InactiveFallbackNetwork network = inactiveNetwork;
        }
        if (vservNetwork != null) {
            final VservNetwork network = vservNetwork;
        }
        if (emptyNetwork != null) {
            final EmptyFallbackNetwork network = emptyNetwork;
        }
        if (blankNetwork != null) {
            final BlankFallbackNetwork network = blankNetwork;
        }
        if (mobFoxNetwork != null) {
            final MobFoxNetwork network = mobFoxNetwork;
        }
    }

    /**
     * Forwards onResume in the same order, passing the activity through unchanged and keeping no
     * reference to it.
     */
    static void onResumeNetworks(final Activity activity) {
        if (admobNetwork != null) {
            admobNetwork.onResume(activity);
        }
        if (mopubNetwork != null) {
            mopubNetwork.onResume(activity);
        }
        if (jumptapNetwork != null) {
            jumptapNetwork.onResume(activity);
        }
        if (inmobiNetwork != null) {
            inmobiNetwork.onResume(activity);
        }
        if (noAdNetwork != null) {
            noAdNetwork.onResume(activity);
        }
        if (millennialNetwork != null) {
            millennialNetwork.onResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(activity);
        }
        if (adSenseNetwork != null) {
            adSenseNetwork.onResume(activity);
        }
        if (disabledNetwork != null) {
            disabledNetwork.onResume(activity);
        }
        if (startAppNetwork != null) {
            startAppNetwork.onResume(activity);
        }
        if (inactiveNetwork != null) {
            inactiveNetwork.onResume(activity);
        }
        if (vservNetwork != null) {
            vservNetwork.onResume(activity);
        }
        if (emptyNetwork != null) {
            emptyNetwork.onResume(activity);
        }
        if (blankNetwork != null) {
            blankNetwork.onResume(activity);
        }
        if (mobFoxNetwork != null) {
            mobFoxNetwork.onResume(activity);
        }

    }

    static void nullCheckNetworksAgain() {
        if (admobNetwork != null) {
            final AdMobNetwork network = admobNetwork;
        }
        if (mopubNetwork != null) {
            final MoPubNetwork network = mopubNetwork;
        }
        if (jumptapNetwork != null) {
            final JumptapNetwork network = jumptapNetwork;
        }
        if (inmobiNetwork != null) {
            final InMobiNetwork network = inmobiNetwork;
        }
        if (noAdNetwork != null) {
            final NoAdFallbackNetwork network = noAdNetwork;
        }
        if (millennialNetwork != null) {
            final MillennialNetwork network = millennialNetwork;
        }
        if (leadBoltNetwork != null) {
            final LeadBoltNetwork network = leadBoltNetwork;
        }
        if (adSenseNetwork != null) {
            final AdSenseNetwork network = adSenseNetwork;
        }
        if (disabledNetwork != null) {
            final DisabledFallbackNetwork network = disabledNetwork;
        }
        if (startAppNetwork != null) {
            final StartAppNetwork network = startAppNetwork;
        }
        if (inactiveNetwork != null) {
            final InactiveFallbackNetwork network = inactiveNetwork;
        }
        if (vservNetwork != null) {
            final VservNetwork network = vservNetwork;
        }
        if (emptyNetwork != null) {
            final EmptyFallbackNetwork network = emptyNetwork;
        }
        if (blankNetwork != null) {
            final BlankFallbackNetwork network = blankNetwork;
        }
        if (mobFoxNetwork != null) {
            final MobFoxNetwork network = mobFoxNetwork;
        }
    }

    /**
     * Forwards onPause in the same fixed order; a network that is still null is skipped, not
     * created.
     */
    static void onPauseNetworks(final Activity activity) {
        if (admobNetwork != null) {
            admobNetwork.onPause(activity);
        }
        if (mopubNetwork != null) {
            mopubNetwork.onPause(activity);
        }
        if (jumptapNetwork != null) {
            jumptapNetwork.onPause(activity);
        }
        if (inmobiNetwork != null) {
            inmobiNetwork.onPause(activity);
        }
        if (noAdNetwork != null) {
            noAdNetwork.onPause(activity);
        }
        if (millennialNetwork != null) {
            millennialNetwork.onPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onPause(activity);
        }
        if (adSenseNetwork != null) {
            adSenseNetwork.onPause(activity);
        }
        if (disabledNetwork != null) {
            disabledNetwork.onPause(activity);
        }
        if (startAppNetwork != null) {
            startAppNetwork.onPause(activity);
        }
        if (inactiveNetwork != null) {
            inactiveNetwork.onPause(activity);
        }
        if (vservNetwork != null) {
            vservNetwork.onPause(activity);
        }
        if (emptyNetwork != null) {
            emptyNetwork.onPause(activity);
        }
        if (blankNetwork != null) {
            blankNetwork.onPause(activity);
        }
        if (mobFoxNetwork != null) {
            mobFoxNetwork.onPause(activity);
        }


    }

    static void releaseNetworks() {
    }

    /**
     * Setting 0 makes the next showNextFallbackNetwork call start its scan at 1 again; the network
     * references are kept, not cleared.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    @Override
    public final void showNextFallbackNetwork(final Activity activity,
                                              final View referencedView) {
        // A null view returns at once with the index unchanged, so it does not use up a scan step.
        if (referencedView != null) {

            // The index advances once per call that has a view, whether or not the scan below
            // finds a network.
            ++currentFallbackIndex;
            // Null means no network was picked, and both checks below then skip.
            FallbackNetwork currentNetwork = null;
            // Scanning runs on a local copy; currentFallbackIndex moves again only if a network is
            // picked.
            int i = currentFallbackIndex;
            // The bound is inclusive: from a start of 1 this visits 1 to 9. Once the index passes
            // lastFallbackIndex the loop does not run until the index is reset.
            for (; i <= lastFallbackIndex; ++i) {
                // a network is only chosen in debug mode
                if (debugMode && i == -1) {
                    // Recording the chosen position means the next call, after its increment,
                    // resumes the scan one past this network.
                    currentFallbackIndex = i;
                    // Created on first selection and reused after that, so lifecycle forwarding
                    // reaches it from then on.
                    if (leadBoltNetwork == null) {
                        leadBoltNetwork = new LeadBoltNetwork();
                    }
                    currentNetwork = leadBoltNetwork;
                    break;
                }
            }
            // Owner and enabled are set before the slot lookup, so they stay set even when no slot
            // view is found and nothing is shown.
            if (currentNetwork != null) {
                // set owner and activate
                currentNetwork.owner = this;
                currentNetwork.enabled = true;
            }
            if (currentNetwork != null) {
                // The slot view is located relative to the referenced view using the network's
                // priority value.
                final View fallbackSlot = ViewFinder.findSlot(referencedView, currentNetwork.getPriority());
                if (fallbackSlot != null) {
                    // The boolean result is ignored; a failed show does not advance the scan,
                    // which moves only on the next call.
                    currentNetwork.tryShowInView(activity, fallbackSlot);
                }
            }
        }
    }
}
