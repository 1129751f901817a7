package com.lantaro.core.interfaces;

/**
 * Одентифицированный интерфейс, говорящий, что кое эта штука -- может быть забита
 * т.е. подчищена, и освободила весь многоразовые ресурсы.
 */
public interface IRecyclable {
	/**
	 * Recycle this object, make it empty, and it ready to reuse.
	 */
	void recycle();
}
