package com.telnerix.lagureggaeskaoffline;

/** Type of Audio615362's cacheSession field, which the cache connection drops on disconnect. */
final class CacheInfo {
}
