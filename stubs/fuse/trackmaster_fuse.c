/*
 * Stand-in for the treadmill's device file (see README.md): a FUSE file system holding one file,
 * "trackmaster", that answers the six ioctls of TrackmasterFUSEDevice, keeps speed and elevation in
 * tenths and prints each ioctl it gets. Usage: trackmaster-fuse -f -s MOUNTPOINT
 */
#define FUSE_USE_VERSION 35

#include <errno.h>
#include <fuse.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>

#define GET_SPEED _IOR('T', 0, int)
#define SET_SPEED _IOW('T', 1, int)
#define GET_ELEVATION _IOR('T', 2, int)
#define SET_ELEVATION _IOW('T', 3, int)
#define CMD_START _IO('T', 4)
#define CMD_STOP _IO('T', 5)

static const char *FILE_PATH = "/trackmaster";

static int speed;
static int elevation;

static int tm_getattr(const char *path, struct stat *st, struct fuse_file_info *fi)
{
	memset(st, 0, sizeof(*st));
	if (strcmp(path, "/") == 0) {
		st->st_mode = S_IFDIR | 0755;
		st->st_nlink = 2;
	} else if (strcmp(path, FILE_PATH) == 0) {
		st->st_mode = S_IFREG | 0666;
		st->st_nlink = 1;
	} else {
		return -ENOENT;
	}
	return 0;
}

static int tm_readdir(const char *path, void *buf, fuse_fill_dir_t fill, off_t offset,
		struct fuse_file_info *fi, enum fuse_readdir_flags flags)
{
	if (strcmp(path, "/") != 0)
		return -ENOENT;
	fill(buf, ".", NULL, 0, 0);
	fill(buf, "..", NULL, 0, 0);
	fill(buf, FILE_PATH + 1, NULL, 0, 0);
	return 0;
}

static int tm_open(const char *path, struct fuse_file_info *fi)
{
	return strcmp(path, FILE_PATH) == 0 ? 0 : -ENOENT;
}

static int tm_ioctl(const char *path, unsigned int cmd, void *arg, struct fuse_file_info *fi,
		unsigned int flags, void *data)
{
	int result = 0;

	switch (cmd) {
	case GET_SPEED:
		*(int *) data = speed;
		printf("GET_SPEED %d\n", speed);
		break;
	case SET_SPEED:
		speed = *(int *) data;
		printf("SET_SPEED %d\n", speed);
		break;
	case GET_ELEVATION:
		*(int *) data = elevation;
		printf("GET_ELEVATION %d\n", elevation);
		break;
	case SET_ELEVATION:
		elevation = *(int *) data;
		printf("SET_ELEVATION %d\n", elevation);
		break;
	case CMD_START:
		printf("START\n");
		break;
	case CMD_STOP:
		printf("STOP\n");
		break;
	default:
		printf("unknown ioctl 0x%x\n", cmd);
		result = -EINVAL;
	}
	fflush(stdout);
	return result;
}

static const struct fuse_operations operations = {
	.getattr = tm_getattr,
	.readdir = tm_readdir,
	.open = tm_open,
	.ioctl = tm_ioctl,
};

int main(int argc, char *argv[])
{
	return fuse_main(argc, argv, &operations, NULL);
}
