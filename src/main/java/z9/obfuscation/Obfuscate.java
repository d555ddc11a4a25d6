package z9.obfuscation;

/**
 * Marks a class for the obfuscating build step. A marker only: it carries no behaviour.
 */
public @interface Obfuscate {
}
