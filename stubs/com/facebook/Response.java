package com.facebook;

/** Stand-in for Facebook SDK's Graph API response; the requests' callbacks get the data itself. */
public class Response {
}
