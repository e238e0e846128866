package com.li.fayrouze;

/**
 * The state of a playlist manager's background task (its file store or its expander). The manager
 * sets CANCELLED from the main thread to stop a task that is pending or running.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
