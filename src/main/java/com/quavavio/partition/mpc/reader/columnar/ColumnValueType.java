package com.quavavio.partition.mpc.reader.columnar;

import java.util.Collections;
import java.util.List;

import org.msgpack.value.ValueType;

/**
 * The msgpack type of a column's values; arrays and maps carry their element types as parameters
 * (one for an array, key and value for a map).
 */
public class ColumnValueType
{
    private final ValueType valueType;
    private final List<ColumnValueType> parameterTypes;

    public ColumnValueType(ValueType valueType)
    {
        this(valueType, Collections.emptyList());
    }

    public ColumnValueType(ValueType valueType, List<ColumnValueType> parameterTypes)
    {
        this.valueType = valueType;
        this.parameterTypes = parameterTypes;
    }

    public ValueType getValueType()
    {
        return valueType;
    }

    public List<ColumnValueType> getParameterTypes()
    {
        return parameterTypes;
    }
}
