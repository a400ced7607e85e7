/*
 * Call states and exchanged data kinds, from request through offer, answer, candidates and video
 * toggles.
 */
package com.brivirio.messenger.module.call;

public enum CallEnum {
    request,
    forbidden,
    granted,
    call,
    accept,
    reject,
    speaking,
    finished,
    callJustStarted,
    offerData,
    answerData,
    candidateData,
    candidateRemove,
    en_video,
    dis_video
}
