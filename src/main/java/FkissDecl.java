//
//     FKiSS declarations: the event codes passed to kissEventHandler.
//

public
interface FkissDecl {
    /**
     * Codes must stay consecutive and in this order, because Fkiss computes an event's code as
     * EV_INITIALIZE plus its index in its names table.
     */
    int EV_INITIALIZE = 259;
    int EV_END = 260;
    int EV_PRESS = 261;
    int EV_RELEASE = 262;
    int EV_CATCH = 263;
    int EV_DROP = 264;
    int EV_FIXCATCH = 265;
    int EV_FIXDROP = 266;
    int EV_UNFIX = 267;
    int EV_SET = 268;
    int EV_COL = 269;
    int EV_ALARM = 270;
    int EV_BEGIN = 271;
    int EV_NEVER = 272;
}
