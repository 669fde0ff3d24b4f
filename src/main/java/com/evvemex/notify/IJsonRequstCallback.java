package com.evvemex.notify;

/**
 * Joins the start and completion hooks with JSON success and failure.
 */
public interface IJsonRequstCallback extends IRequestCallback, IJsonRequstCallback2 {
}
