/*
 * Single-method predicate that accepts or rejects a value of type T.
 */
package cn.veldetro.utils;

public interface Filter<T> {
	boolean filter(T t);
}
