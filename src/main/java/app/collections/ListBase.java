/*
 * Abstract subclass of AbstractList that declares no members of its own.
 */
package app.collections;

import java.util.AbstractList;

public abstract class ListBase extends AbstractList {}
