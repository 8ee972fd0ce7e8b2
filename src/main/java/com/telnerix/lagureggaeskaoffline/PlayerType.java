package com.telnerix.lagureggaeskaoffline;

/** How the player gets its audio; stored by name in the preference PodcastPreferences reads. */
public enum PlayerType {
    /**
     * Renaming the constant makes stored preference values no longer match it.
     */
    STREAM
}
