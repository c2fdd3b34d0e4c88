package unnamed

import java.net.InetAddress
import java.net.UnknownHostException

class SystemDnsResolver internal constructor() : okhttp3.Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            return InetAddress.getAllByName(hostname).asList()
        } catch (e: NullPointerException) {
            // a failed lookup may surface as NullPointerException; report it as an unknown host
            val unknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            // Keeping the NullPointerException as the cause preserves its stack trace for anyone
            // logging the rethrown exception.
            unknownHostException.initCause(e)
            throw unknownHostException
        }
    }
}
