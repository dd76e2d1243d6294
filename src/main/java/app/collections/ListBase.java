/*
 * Abstract subclass of AbstractList that declares no members of its own.
 */
package app.collections;

public abstract class ListBase extends AbstractList {}
