package alerte.pollen.alerts

/**
 * The sender and the reader of the alert id must use this same extra key.
 */
const val EXTRA_ALERT_ID = "EXTRA_ALERT_ID"
