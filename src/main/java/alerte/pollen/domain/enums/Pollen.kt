/*
 * Pollen kinds, each with a lowercase key string; PollenKt converts lists of these keys to and
 * from the enum and lists every key.
 */
package alerte.pollen.domain.enums

enum class Pollen(val type: String) {
    AMBROISIES("ambroisies"),
    ARMOISES("armoises"),
    AULNE("aulne"),
    BOULEAU("bouleau"),
    CHARME("charme"),
    CHATAIGNER("chataigner"),
    CHENE("chene"),
    CYPRES("cypres"),
    FRENE("frene"),
    GRAMINEES("graminees"),
    NOISETIER("noisetier"),
    OLIVIER("olivier"),
    OSEILLE("oseille"),
    URTICACEES("urticacees"),
    PEUPLIER("peuplier"),
    PLANTAIN("plantain"),
    PLATANE("platane"),
    SAULE("saule"),
    TILLEUL("tilleul"),
}
