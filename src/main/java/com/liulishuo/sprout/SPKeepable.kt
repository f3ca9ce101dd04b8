package com.liulishuo.sprout

/**
 * Marks a type whose fields are read and written by name through JSON (bridge arguments and
 * results, responses, stored values), so its property names are part of a contract and must be
 * kept as written.
 */
interface SPKeepable
