// Stand-in for the call-statistics service client's platform probe: the JVM's OS name and version.
package io.evbenor.callstats.platform

class PlatformInfo {
    val osName: String = System.getProperty("os.name") ?: ""
    val osVersionName: String = System.getProperty("os.version") ?: ""
}
