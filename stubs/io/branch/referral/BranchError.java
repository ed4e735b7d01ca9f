// Stand-in for Branch's BranchError: the error type of the init callback; the Branch stand-in never fails, so none is made.
package io.branch.referral;

public class BranchError {
}
