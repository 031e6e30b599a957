/*
 * Public class with no fields or methods.
 */
package com.syrotor.appright;

public class AppRightWebAPI
{
}
