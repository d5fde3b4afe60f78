package com.renbedor.RenbedorManager;

import renbedor.ZenlaNo.promotion.sessions.LiSessionManager;

/**
 * The public name of the session calls (sessionStart, sessionResume, sessionEnd, the game calls)
 * that LiSessionManager implements.
 */
public class LiSession extends LiSessionManager {
}
