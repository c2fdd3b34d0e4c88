package unnamed

/**
 * Holder of the model's statistics; the model creates it and no member is read yet.
 */
class StatsStore
