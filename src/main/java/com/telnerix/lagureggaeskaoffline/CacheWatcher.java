package com.telnerix.lagureggaeskaoffline;

/** Type of Audio615359's cacheWatcher field, which the cache connection drops on disconnect. */
final class CacheWatcher {
}
