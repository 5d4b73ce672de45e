/*
 * Unchecked failure that carries only a message; the tests expect it for broker refusals.
 */
package io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient;

public class HsBrokerClientException
        extends RuntimeException
{
    public HsBrokerClientException(String message)
    {
        super(message);
    }
}
