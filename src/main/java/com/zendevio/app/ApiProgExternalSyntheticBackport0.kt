/*
 * Declares an empty class with no members, state or behavior.
 */
package com.zendevio.app

class ApiProgExternalSyntheticBackport0
