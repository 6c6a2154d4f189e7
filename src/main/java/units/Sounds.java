/*
 * Sounds is a subclass of BaseSounds with no members of its own.
 */
package units;

public class Sounds extends BaseSounds{}
