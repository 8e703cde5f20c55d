package epos;

/**
 * Declares no fields or methods.
 */
class CoreInstaller$1 { }
