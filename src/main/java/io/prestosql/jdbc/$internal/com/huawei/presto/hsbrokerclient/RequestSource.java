/*
 * Names a request's origin with the key request-source and the constant's own name as the value.
 */
package io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient;

public enum RequestSource
{
    JDBCDRIVER;

    public static String getSourceKey()
    {
        return "request-source";
    }

    public String getSource()
    {
        return name();
    }
}
