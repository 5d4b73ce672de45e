/*
 * Value that Jackson builds from a JSON object with state and coordinators fields, through the
 * annotated constructor. Absent fields become null, and the list is kept as given. The tests read
 * the states RUNNING and NOT_CREATED and coordinator entries in host:port form.
 */
package io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient;

import io.prestosql.jdbc.$internal.jackson.annotation.JsonCreator;
import io.prestosql.jdbc.$internal.jackson.annotation.JsonProperty;

import java.util.List;

public class PrestoInfoResult
{
    private final String state;
    private final List<String> coordinators;

    @JsonCreator
    public PrestoInfoResult(@JsonProperty("state") String state, @JsonProperty("coordinators") List<String> coordinators)
    {
        this.state = state;
        this.coordinators = coordinators;
    }

    public String getState()
    {
        return state;
    }

    public List<String> getCoordinators()
    {
        return coordinators;
    }

    @Override
    public String toString()
    {
        return "PrestoInfoResult{state=" + state + ", coordinators=" + coordinators + "}";
    }
}
