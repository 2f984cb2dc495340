/*
 * Returns a set of T that matches a variable list of fuzzy-query params.
 */
package com.peldelia.gateway.common.repository;

import java.util.Set;

/**
 * 治理数据存储。
 */
public interface IGovernDataRepository<T> {

    Set<T> fuzzyQuery(String... params);
}
