// Stand-in for the IronSource mediation SDK's com.ironsource.mediationsdk.model.Placement: the rewarded placement a reward comes from.
package com.ironsource.mediationsdk.model;

public class Placement {
}
