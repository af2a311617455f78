/*
 * Storage contract for PrefEntry records: list all, find by key, save, remove.
 */
package com.tortetor.utils;

import java.util.List;

interface PrefDao {
    List getAll();

    PrefEntry findByKey(String key);

    void save(PrefEntry entry);

    void remove(PrefEntry entry);
}
