/*
 * Serializable pair of one Call and a list of Calls kept as its duplicates. Both fields can be
 * replaced through setters, and the list passed in is stored as the same reference.
 */
package com.brivirio.messenger.core;

import com.brivirio.messenger.common.db.Call;

import java.io.Serializable;
import java.util.List;

public class CallPair implements Serializable {

  private Call call;
  private List<Call> duplicates;

  public CallPair(Call call, List<Call> duplicates) {
    this.call = call;
    this.duplicates = duplicates;
  }

  public Call getCall() {
    return call;
  }

  public void setCall(Call call) {
    this.call = call;
  }

  public List<Call> getDuplicates() {
    return duplicates;
  }

  public void setDuplicates(List<Call> duplicates) {
    this.duplicates = duplicates;
  }
}
