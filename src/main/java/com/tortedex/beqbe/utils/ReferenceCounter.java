package com.tortedex.beqbe.utils;

import com.bumptech.glide.p.i;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReferenceCounter implements b.p.a.a_2
{

    private final AtomicInteger count = new AtomicInteger(0);

    private volatile b.p.a.a_2.a_3 listener;

    public ReferenceCounter(String tag)
    {
        i.a(tag);
    }

    public void release()
    {
        // Calls to release must be matched by earlier acquires.
        final int totalCount = count.decrementAndGet();
        // The listener fires on the thread whose release brought the count to zero.
        if(totalCount == 0 && listener != null) listener.a();

        // The count has already gone negative when this throws.
        if(totalCount < 0) throw new IllegalArgumentException("Counter has been corrupted!");
    }

    public void acquire()
    {
        count.getAndIncrement();
    }

}
