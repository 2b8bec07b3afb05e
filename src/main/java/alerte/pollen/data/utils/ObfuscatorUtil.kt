/*
 * Provides one function for each lowercase letter, one for capital A, and one for each digit from
 * one to nine. Each function returns a fixed value: letters as a Char and digits as a
 * one-character String.
 */
package alerte.pollen.data.utils

fun A(): Char {
    return 'A'
}

fun a(): Char {
    return 'a'
}

fun b(): Char {
    return 'b'
}

fun c(): Char {
    return 'c'
}

fun d(): Char {
    return 'd'
}

fun e(): Char {
    return 'e'
}

/**
 * Digit functions return String while letter functions return Char, so callers combine the two
 * kinds differently.
 */
fun eight(): String {
    return "8"
}

fun f(): Char {
    return 'f'
}

fun five(): String {
    return "5"
}

fun four(): String {
    return "4"
}

fun g(): Char {
    return 'g'
}

fun h(): Char {
    return 'h'
}

fun i(): Char {
    return 'i'
}

fun j(): Char {
    return 'j'
}

fun k(): Char {
    return 'k'
}

fun l(): Char {
    return 'l'
}

fun m(): Char {
    return 'm'
}

fun n(): Char {
    return 'n'
}

/**
 * Nine is named neuf, while the other digits use English names, and there is no function for zero.
 */
fun neuf(): String {
    return "9"
}

fun o(): Char {
    return 'o'
}

fun one(): String {
    return "1"
}

fun p(): Char {
    return 'p'
}

fun q(): Char {
    return 'q'
}

fun r(): Char {
    return 'r'
}

fun s(): Char {
    return 's'
}

fun seven(): String {
    return "7"
}

fun six(): String {
    return "6"
}

fun t(): Char {
    return 't'
}

fun three(): String {
    return "3"
}

fun two(): String {
    return "2"
}

fun u(): Char {
    return 'u'
}

fun v(): Char {
    return 'v'
}

fun w(): Char {
    return 'w'
}

fun x(): Char {
    return 'x'
}

fun y(): Char {
    return 'y'
}

fun z(): Char {
    return 'z'
}
