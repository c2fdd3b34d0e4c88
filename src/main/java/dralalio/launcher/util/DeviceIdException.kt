package dralalio.launcher.util

/** A launcher token was issued for another device. */
class DeviceIdException : Exception("Token device id does not match this device.")
