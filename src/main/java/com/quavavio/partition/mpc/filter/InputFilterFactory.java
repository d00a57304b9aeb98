package com.quavavio.partition.mpc.filter;

import java.io.IOException;

public interface InputFilterFactory
{
    InputFilter newInputFilter()
            throws IOException;

    InputFilter newInputFilter(FilterSource source)
            throws IOException;
}
