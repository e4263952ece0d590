/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

public class GalileoNavigationI {
}
