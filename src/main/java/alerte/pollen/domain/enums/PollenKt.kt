/*
 * Converts Pollen values to their key strings and back, and lists every key. Lookups of unknown
 * keys fall back to AMBROISIES instead of failing, so converting strings to enums never throws but
 * can silently change data.
 */
package alerte.pollen.domain.enums

/**
 * Keeps the order and duplicates; an empty list gives an empty list.
 */
fun convertToPollenValues(pollens: List<Pollen>): List<String> {
    return pollens.map {
        it.type
    }
}

/**
 * Each string goes through getPollenEnumByType, so ["aulne", "x"] becomes [AULNE, AMBROISIES].
 */
fun convertToPollenEnums(pollens: List<String>): List<Pollen> {
    return pollens.map {
        getPollenEnumByType(it)
    }
}

/**
 * Compares the exact, case-sensitive key against each entry in declaration order and returns the
 * first match; "Aulne" matches nothing.
 */
fun getPollenEnumByType(type: String): Pollen {
    if (type == Pollen.AMBROISIES.type) {
        return Pollen.AMBROISIES
    }
    else if (type == Pollen.ARMOISES.type) {
        return Pollen.ARMOISES
    }
    else if (type == Pollen.AULNE.type) {
        return Pollen.AULNE
    }
    else if (type == Pollen.BOULEAU.type) {
        return Pollen.BOULEAU
    }
    else if (type == Pollen.CHARME.type) {
        return Pollen.CHARME
    }
    else if (type == Pollen.CHATAIGNER.type) {
        return Pollen.CHATAIGNER
    }
    else if (type == Pollen.CHENE.type) {
        return Pollen.CHENE
    }
    else if (type == Pollen.CYPRES.type) {
        return Pollen.CYPRES
    }
    else if (type == Pollen.FRENE.type) {
        return Pollen.FRENE
    }
    else if (type == Pollen.GRAMINEES.type) {
        return Pollen.GRAMINEES
    }
    else if (type == Pollen.NOISETIER.type) {
        return Pollen.NOISETIER
    }
    else if (type == Pollen.OLIVIER.type) {
        return Pollen.OLIVIER
    }
    else if (type == Pollen.OSEILLE.type) {
        return Pollen.OSEILLE
    }
    else if (type == Pollen.URTICACEES.type) {
        return Pollen.URTICACEES
    }
    else if (type == Pollen.PEUPLIER.type) {
        return Pollen.PEUPLIER
    }
    else if (type == Pollen.PLANTAIN.type) {
        return Pollen.PLANTAIN
    }
    else if (type == Pollen.PLATANE.type) {
        return Pollen.PLATANE
    }
    else if (type == Pollen.SAULE.type) {
        return Pollen.SAULE
    }
    else if (type == Pollen.TILLEUL.type) {
        return Pollen.TILLEUL
    }
    // Unmatched keys such as "AULNE" or "oak" return AMBROISIES, the same as a real "ambroisies"
    // key, so callers cannot tell them apart.
    return Pollen.AMBROISIES
}

/**
 * Returns all 19 keys in enum declaration order, the same list as
 * convertToPollenValues(Pollen.values().toList()).
 */
fun getAllPollenValues(): List<String> {
    return buildList {
        add(Pollen.AMBROISIES.type)
        add(Pollen.ARMOISES.type)
        add(Pollen.AULNE.type)
        add(Pollen.BOULEAU.type)
        add(Pollen.CHARME.type)
        add(Pollen.CHATAIGNER.type)
        add(Pollen.CHENE.type)
        add(Pollen.CYPRES.type)
        add(Pollen.FRENE.type)
        add(Pollen.GRAMINEES.type)
        add(Pollen.NOISETIER.type)
        add(Pollen.OLIVIER.type)
        add(Pollen.OSEILLE.type)
        add(Pollen.URTICACEES.type)
        add(Pollen.PEUPLIER.type)
        add(Pollen.PLANTAIN.type)
        add(Pollen.PLATANE.type)
        add(Pollen.SAULE.type)
        add(Pollen.TILLEUL.type)
    }
}
