package core

/**
 * One shared Native, created the first time it is used.
 */
val native by lazy { Native() }
