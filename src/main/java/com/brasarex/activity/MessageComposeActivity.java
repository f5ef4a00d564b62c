package com.brasarex.activity;

/**
 * Compose new messages activity.
 */
public class MessageComposeActivity extends MessageThreadActivity {


}
