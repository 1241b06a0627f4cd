// Stand-in for the Pollfish survey SDK, which no registry here serves: where the indicator sits.
package com.pollfish.constants;

/**
 * Only TOP_RIGHT exists here; the Pollfish SDK defines more positions.
 */
public enum Position { TOP_RIGHT }
