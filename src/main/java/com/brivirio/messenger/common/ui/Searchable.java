package com.brivirio.messenger.common.ui;

/**
 * One query per call; how it is matched is up to the implementer.
 */
public interface Searchable {

    /**
     * 검색 query를 받아 리스트 아이템을 검색하는 callback
     */
    void onSearch(String query);
}
