/*
 * Runs player commands strictly one at a time on the thread of the Handler created by the
 * constructor. enqueue appends a message and posts the processor unless a post is already pending;
 * each run takes one message, executes it and posts again while messages remain, so other work on
 * that thread can run between commands. clear drops pending messages and resets the pending flag;
 * release also stops the queue from accepting or running anything, permanently. Because new
 * Handler() binds to the current thread's looper, the constructor must run on a thread that has
 * one.
 */
package com.nordenor.android.sdk.video.messaging;

import android.os.Handler;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.video.messaging.messages.Message;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageQueue {

    private static final String TAG = MessageQueue.class.getSimpleName();

    private final Queue<Message> queue = new ConcurrentLinkedQueue<>();
    private Handler handler;
    private Message currentMessage;
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * True while a processor post is pending, so multiple enqueues trigger only one post.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);

    public MessageQueue() {
        handler = new Handler();
    }

    // Runs one queued message per post and reschedules itself while messages remain
    private Runnable processor = new Runnable() {
        @Override
        public void run() {
            if (!released.get()) {
                // currentMessage is reassigned on every run.
                currentMessage = queue.poll();
                if (null != currentMessage) {
                    AdClientLog.d("AdClientSDK", "{MessagesHandlerThread} run msg: " + currentMessage.getClass().getSimpleName());
                    currentMessage.execute();
                }
                // The flag is reset only after execute. A message enqueued during execute sees the
                // flag still set and is not posted, but the size check below then reschedules for
                // it.
                scheduled.set(false);
                if (queue.size() > 0) {
                    schedule();
                }
            }
        }
    };

    private void schedule() {
        if (!scheduled.get()) {
            scheduled.set(true);
            handler.post(processor);
        }
    }

    public void enqueue(Message msg) {
        if (!released.get() && null != msg) {
            AdClientLog.d("AdClientSDK", "{MessagesHandlerThread} add msg: " + msg.getClass().getSimpleName());
            queue.add(msg);
            schedule();
        }
    }

    public void clear() {
        // After this, scheduled is false, so the next enqueue posts the processor again.
        handler.removeMessages(0);
        scheduled.set(false);
        queue.clear();
    }

    public void release() {
        clear();
        // The queue is emptied before the flag is set, and once released, enqueue and the
        // processor both do nothing; VideoController replaces a released queue rather than reusing
        // it.
        released.set(true);
    }

    public boolean isReleased() {
        return released.get();
    }
}
