package com.company.core.log;

/**
 * Используется для получения значения объекта в строковом представлении (в основном для логов). <br>
 * Объект выводится в удобно читаемом формате.<br>
 * Вместо объекта ObjectRow выведет примерно такое: ObjectRowId => ObjectRow name => ObjectType<br><br>
 * Представления регистрируются через {@link #addLog(Log)} и используются в {@link #toString(Object)}.
 * @see Log
 */
public interface LogService {

    <T> String toString(T object);

    /**
     * In LogServiceImpl, a later representation for the same class replaces the earlier one.
     */
    void addLog(Log<?> log);

}
