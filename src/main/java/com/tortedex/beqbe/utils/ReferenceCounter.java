/*
 * Espresso idling resource that counts pending work: acquire adds one and release removes one. It
 * reports idle exactly when the count is zero.
 */
package com.tortedex.beqbe.utils;

import androidx.test.espresso.IdlingResource;

import com.bumptech.glide.util.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReferenceCounter implements IdlingResource
{

    private final AtomicInteger count = new AtomicInteger(0);

    private final String resourceName;

    /**
     * Volatile so a callback registered on one thread is seen by releases on another.
     */
    private volatile ResourceCallback listener;

    public ReferenceCounter(String tag)
    {
        // Glide's Preconditions.checkNotNull throws on a null tag.
        resourceName = Preconditions.checkNotNull(tag);
    }

    /**
     * Reaching zero notifies the registered callback. A release with no matching acquire throws,
     * and the counter is left negative.
     */
    public void release()
    {
        final int totalCount = count.decrementAndGet();
        if(totalCount == 0 && listener != null) listener.onTransitionToIdle();

        if(totalCount < 0) throw new IllegalArgumentException("Counter has been corrupted!");
    }

    public void acquire()
    {
        count.getAndIncrement();
    }

    @Override
    public String getName()
    {
        return resourceName;
    }

    @Override
    public boolean isIdleNow()
    {
        return count.get() == 0;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback)
    {
        listener = callback;
    }

}
